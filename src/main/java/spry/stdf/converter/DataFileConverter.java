package spry.stdf.converter;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.swing.table.TableModel;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.ModelClassFactory;
import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.MappedColumnTableModel;
import spry.model.util.ScratchDirectory;
import spry.model.util.license.LicenseChecker;
import spry.output.DatabaseConnectionManager;
import spry.output.FileExportManager;
import spry.output.ProcessedLotDataOutputter;
import spry.output.TableDataStreamer;
import spry.stdf.StdfFileFilter;
import spry.ui.QuickEditApp;
import spry.ui.view.ModelViewFactoryInitializer;
import spry.ui.view.NewModelView;
import spry.ui.view.TableModelView;
import spry.ui.view.ViewUtilities;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.StringUtils;
import spry.util.VersionFile;

public final class DataFileConverter {
    String outputFileName;
    List<File> inputFiles = new LinkedList<File>();
    String outputFormat;
    Set<String> outputDataTypes = new HashSet<String>();
    static int splitCols;
    private boolean buildFileNames;
    private File outputDirectory = null;
    private File inputDirectory;
    private boolean runListener = false;
    private boolean recursiveInputRead = false;
    private boolean useDateInOutputName = false;
    private boolean saveResults = false;
    private boolean generateStdf = false;
    private BufferedWriter logWriter = null;
    private static Logger logger = Logger.getLogger("spry.ui");

    private static final Set<Long> keys = new TreeSet<Long>();    
    static {
		keys.add(184889743l);
		keys.add(762445571l);
    }
	private static Set<BigInteger> keyBlackList = new TreeSet<BigInteger>();
	private static Set<Long> keyWhiteList = new TreeSet<Long>();
	static {
		keyWhiteList.add(254370789886467l);
		keyWhiteList.add(150023644946977l);
		keyWhiteList.add(523115411899860l);
    	keys.addAll(keyWhiteList);
    	}
	private static final Long apiKey = 438346071876510l;

    private static ModelClassFactory<NewModelView> factory;
    private static Properties props;

    private static final Integer SUCCESS = Integer.valueOf(0);
    private static final Integer OUT_OF_MEMORY = Integer.valueOf(6);
    
    static {
        DataStoreFactory.getInstance();
		InputStream propStream = DataStoreFactory.class
				.getResourceAsStream("/spry/stdf/converter/StdfConverter.properties");
		if (propStream == null) {
			System.err.println("Could not find properties file");
			props = QuickEditApp.getProperties();
		} else {
			props = new Properties();
			try {
				props.load(propStream);
			} catch (IOException i) {
				i.printStackTrace();
			}
		}
        factory = ModelViewFactoryInitializer.getModelViewFactory(props);
    }

    private static final String app = "StdfConverter";
    
    /**
     * splitCols is static, so this resets it for every instance. -1 means no splitting.
     */
    public DataFileConverter() {
        this.splitCols = -1;
        this.buildFileNames = false;
        this.outputFormat = "csv";
    }

    /**
     * Each new file accepted by the filter is converted on its own with built output names.
     */
    public void runListener() {
        if (this.inputDirectory != null && this.inputDirectory.exists()) {
            StdfFileFilter filter = new StdfFileFilter();
            Consumer<Path> fileProcessor = (Path p) -> {
                File f = p.toFile();
                if (filter.accept(f)) {
                    logger.info("Process " + f.getAbsolutePath());
                    convertFiles(ImmutableList.of(f), null);
                }
            };
            StdfMonitor monitor = new StdfMonitor(
                this.inputDirectory.toPath(), null, fileProcessor, null);
            monitor.run();
        } else {
            System.err
                .println("You must set a valid input directory to watch for new files");
        }
    }

    public void setTimestampOutput(boolean value) {
        this.useDateInOutputName = value;
    }

    public void setSplitCols(int value) {
        this.splitCols = value;
    }

    public void setBuildFileNames(boolean value) {
        this.buildFileNames = value;
    }

    public boolean isBuildFileNames() {
        return this.buildFileNames;
    }

    /**
     * Creates the results table on the current connection and commits when auto-commit is off. SQL
     * errors are only logged, and the flag stays set.
     */
    public void setSaveResults(boolean value) {
        this.saveResults = value;
        DatabaseConnectionManager mgr = DatabaseConnectionManager
            .getInstance();
        if (mgr != null) {
            try {
                Connection conn = mgr.getCurrentConnection();
                Statement s = conn.createStatement();
                logger.finer(DataFile.getTableCreate());
                s.executeUpdate(DataFile.getTableCreate());
                s.close();
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
            } catch (SQLException s) {
                logger.warning(s.toString());
            }
        }
    }

    /**
     * A non-null value that is not an existing directory ends the program with code 3.
     */
    public void setOutputDirectory(File value) {
        this.outputDirectory = value;
        if (value != null && (!value.exists() || !value.isDirectory())) {
            invalidOutputDir();
        }
    }

    public File getOutputDirectory() {
        return this.outputDirectory;
    }

    /**
     * Breadth-first walk from inputDir. Only entries accepted by StdfFileFilter are listed. A
     * subdirectory is followed only when the filter accepts it and recursive reading is on.
     */
    private void readInputFiles(File inputDir) {
        List<File> dirs = new LinkedList<File>();
        dirs.add(inputDir);
        StdfFileFilter filter = new StdfFileFilter();
        while (!dirs.isEmpty()) {
            File nextDir = dirs.remove(0);
            logger.finer("read " + nextDir.getName());
            if (nextDir.exists() && nextDir.isDirectory()) {
                File[] children = nextDir.listFiles(filter);
                for (File child : children) {
                    logger.finer("Next child is " + child.getName());
                    if (child.isDirectory()) {
                        if (this.recursiveInputRead && !dirs.contains(child)) {
                            logger.finer("Add input dir "
                                + child.getName());
                            dirs.add(child);
                        }
                    } else {
                        try {
                            logger.finer("Add " + child.getCanonicalPath());
                            this.inputFiles.add(child);
                        } catch (IOException i) {
                            logger.info(i.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Input files are collected at once. A missing or non-directory value is stored but adds no
     * files.
     */
    public void setInputDirectory(File value) {
        this.inputDirectory = value;
        if (value.exists() && value.isDirectory()) {
            readInputFiles(value);
        }
    }

    public void setRecursiveInputRead(boolean value) {
        this.recursiveInputRead = value;
    }

    public List<File> getInputFiles() {
        return this.inputFiles;
    }

    public void setInputFileNames(List<String> inputFileNames) {
        Consumer<File> fileAdd = (File f) -> {
            if (f.exists()) {
                this.inputFiles.add(f);
            } else {
                System.out.println(
                    f.getAbsolutePath() + " does not exist");

            }
        };
        // Names without "*" are added if they exist; missing ones are reported on standard output
        // and skipped. With "*", only the file-name part is a pattern. "*" becomes ".*" and the
        // rest is read as a regular expression, so "a*.stdf" also matches "aXstdf". Matching
        // covers names in the parent directory, or the working directory, without recursion.
        for (String name : inputFileNames) {
            if (name.indexOf("*") > -1) {
                File given = new File(name);
                @SuppressWarnings("unused")
                String oldName = name;
                // the pattern is matched against file names within the parent directory
                name = given.getName().replace("*", ".*");
                Pattern p = Pattern.compile(name);
                File dir = (given.getParentFile() == null) ? new File(
                    System.getProperty("user.dir")) : given
                    .getParentFile();
                if (dir.exists()) {
                    File[] matching = dir.listFiles((File f) -> {
                        return p.matcher(f.getName()).matches();
                    });
                    for (File f : matching) {
                        fileAdd.accept(f);
                    }
                }
            } else {
                // might not exist
                fileAdd.accept(new File(name));
            }
        }
    }

    /**
     * Adds every non-report view of the factory as an output type.
     */
    public void setWriteAllRecordTypes() {
        factory.getMembers().stream().filter((view) -> {
            return !ViewUtilities.isReport(view);
        }).forEach((view) -> {
            this.addOutputDataType(view.getName());
        });
    }

    /**
     * Opens the file in append mode. If opening fails, logging stays off.
     */
    public void setLogFile(String value) {
        try {
            this.logWriter = new BufferedWriter(new FileWriter(new File(
                value), true));
        } catch (IOException io) {
            io.printStackTrace();
        }
    }

    public void addOutputDataType(String value) {
        this.outputDataTypes.add(value);
    }

    public String getOutputFileName() {
        return this.outputFileName;
    }

    /**
     * Ends the program with code 3 when the parent of the resolved path does not exist.
     */
    public void setOutputFileName(String outputFileName) {
        this.outputFileName = outputFileName;
        File outputFile = new File(outputFileName);
        if (!outputFile.getAbsoluteFile().getParentFile().exists()) {
            invalidOutputDir();
        }
    }

    public String getOutputFormat() {
        return this.outputFormat;
    }

    public void setOutputFormat(String value) {
        this.outputFormat = value;
    }

    /**
     * Creates the FormatConverters instance when STDF generation is switched on.
     */
    public void setGenerateStdf(boolean value) {
        this.generateStdf = value;
        FormatConverters.getInstance();
    }

    /**
     * Stores the key and returns true only when LicenseChecker accepts it. A null key waits 5 s; a
     * rejected or non-numeric key waits about 7 s before returning false. Interrupts during a wait
     * are swallowed.
     */
    public boolean setLicenseKey(String licenseStr) {
    	boolean valid = false;
    	BigInteger licenseNum = null;
    	try  
		{
			if (licenseStr == null) {
				Thread.sleep(5000);
				System.err.println(licenseStr + " is not a valid key.");
				return false;
			}
			licenseNum = new BigInteger(licenseStr);
	        if (LicenseChecker.VerifyValidSerialNumber(licenseNum, keys, keyBlackList, apiKey)) {
	            valid = true;
			}
	        
		} 
    	catch (NumberFormatException n)
        {
        	valid = false;
        }
        catch (InterruptedException e) {
		}
    	
        if (valid && licenseNum != null) {
	        LicenseChecker.saveNewSerialNumber(getApp(), licenseNum);
	        System.out.println("Thank you for registering your license.");
	        return true;
        }

       	try
		{
			Thread.sleep(2000);
		} catch (InterruptedException e)
		{
		}
        System.err
        	.println("The license key you have provided is invalid for this version of StdfConverter and QuickChange Utilities");
       	try
		{
			Thread.sleep(5000);
		} catch (InterruptedException e)
		{
		}
        return false;
    }

    /**
     * True only if saveResults is on and the canonical path already has a row in datastorefile.
     * Database or path errors count as unknown.
     */
    private boolean isKnownFile(File dataFile) {
        if (!this.saveResults) {
            return false;
        }
        int rows = 0;
        try {
            String fullName = dataFile.getCanonicalPath();
            DatabaseConnectionManager mgr = DatabaseConnectionManager
                .getInstance();
            if (mgr != null) {
                Connection conn = mgr.getCurrentConnection();
                String query = "select datastore from datastorefile "
                    + "where datastorefile=?";
                logger.finer(query);
                PreparedStatement statement = conn.prepareStatement(query);
                statement.setString(1, fullName);
                ResultSet rs = statement.executeQuery();
                if (rs.next()) {
                    rows++;
                }
                rs.close();
                statement.close();
            }
        } catch (SQLException se) {
            logger.info(se.toString());
        } catch (IOException io) {
            logger.warning(io.toString());
        }
        return rows > 0;
    }

    /**
     * Loads each file into totalStore. Returns 0 if at least one file was loaded. Returns 5 if
     * none was, for example when all are missing, directories or already recorded. Returns 1 on
     * the first failure and skips the files after it. A load error or an OutOfMemoryError is
     * recorded with its code before returning.
     */
    private int readInputFiles(MultiFileDataStore totalStore,
        List<File> inputFiles,
        Function<File, RecordBasedDataStore> reader) {
        int filesRead = 0;
        for (File dataFile : inputFiles) {
            try {
                if (!dataFile.exists()) {
                    logger.warning("Cannot convert non-existent file "
                        + dataFile.getCanonicalPath());
                    continue;
                } else if (dataFile.isDirectory()) {
                    logger.warning("Cannot convert directory "
                        + dataFile.getCanonicalPath());
                    continue;
                }
            } catch (IOException io) {
                logger.warning("Could not convert " + dataFile.getName()
                    + " and encountered additional error "
                    + io.toString());
                continue;
            }
            if (isKnownFile(dataFile)) {
                try {
                    logger.info("Ignoring already processed "
                        + dataFile.getCanonicalPath());
                    // continue sits inside the try, so if getCanonicalPath throws here, the file
                    // is loaded anyway.
                    continue;
                } catch (IOException e) {
                }
            }

            try {
                // The reader wraps IOException in UncheckedIOException, which the Throwable
                // handler below catches.
                totalStore.addDataStore(reader.apply(dataFile));
                filesRead++;
                recordSuccess(dataFile, SUCCESS, "Success");
            } catch (OutOfMemoryError o) {
                String path = dataFile.getName();
                try {
                    path = dataFile.getCanonicalPath();
                } catch (IOException i) {
                }
                logger.warning("DataFileConverter ran out of memory reading "
                    + path);
                recordSuccess(dataFile, OUT_OF_MEMORY,
                    "Out of Memory");
                return 1;
            } catch (Throwable e) {
                logger.warning("DataFileConverter encountered an error: "
                    + e.toString());
                e.printStackTrace();
                recordSuccess(dataFile, 1, e.toString());
                return 1;
            }
        }

        if (filesRead > 0) {
            return 0;
        }
        return 5;
    }

    /**
     * Builds "<input name>_<type>[_date].<suffix>" in outputDirectory, or in the current directory
     * when that is null. Spaces, path separators and file separators in the first two parts become
     * underscores. The date and suffix are appended afterwards and are not altered. Example: input
     * "lot 7.stdf", type "Parametric Results", suffix "csv" and no date give
     * "lot_7.stdf_Parametric_Results.csv".
     */
    public static File buildOutputFile(String inputFileName,
        String outputType, String defaultSuffix, Date startDate,
        File outputDirectory, boolean useDateInOutputName) {
        if (outputDirectory == null) {
            outputDirectory = new File(".");
        }
        StringBuffer name = new StringBuffer(inputFileName);
        name.append("_").append(outputType);
        for (int i = 0; i < name.length(); i++) {
            if ((name.charAt(i) == ' ')
                || (name.charAt(i) == File.pathSeparatorChar)
                || (name.charAt(i) == File.separatorChar)) {
                name.setCharAt(i, '_');
            }
        }
        if (useDateInOutputName) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "_yyyy-MM-dd_HH-mm-ss");
            if (NewOptionsManager.getInstance().optionIsTrue(
                "Use UTC Instead of Local Time")) {
                dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
            String dateStr = "";
            if (startDate != null && startDate != null) {
                dateStr = dateFormatter.format(startDate);
            }
            name.append(dateStr);
        }
        name.append(".").append(defaultSuffix);
        
        return new File(outputDirectory, name.toString());
    }

    /**
     * Splits a wide table into several files that each repeat the key columns and hold at most
     * splitCols columns in total. The limit comes from the static splitCols field, not from a
     * writeOutputFiles argument. Example: 3 key columns, 10 other columns and splitCols 6 give
     * four files with 3, 3, 3 and 1 data columns after the keys. Files are numbered from 1, either
     * in place of "###" in the path or appended to its end, so "out.csv" becomes "out.csv1",
     * "out.csv2" and so on.
     */
    private static List<File> splitAndOutput(File outputFile,
        AbstractDataStoreBasedTableModel<?> model,
        ProcessedLotDataOutputter outputter) throws IOException {
        int fileIndex = 1;
        int nonKeyColsRemaining = model.getColumnCount()
            - model.getKeyColumnCount();
        int nextColToMap = model.getKeyColumnCount();
        List<File> outputFiles = new ArrayList<File>();
        while (nonKeyColsRemaining > 0) {
            String fileName = outputFile.getAbsolutePath();
            if (fileName.contains("###")) {
                fileName = fileName.replace("###",
                    Integer.toString(fileIndex));
            } else {
                fileName += fileIndex;
            }
            fileIndex++;
            File nextFile = new File(fileName);
            int minRemainingTotalCols = (nonKeyColsRemaining + model
                .getKeyColumnCount());
            // Never fewer than the key columns plus one, so each pass uses at least one data
            // column and the loop ends even when splitCols is at or below the key count. Never
            // more than what is left, which makes the last file narrower.
            int nextModelCols = Math.min(Math.max(splitCols,
                model.getKeyColumnCount() + 1), minRemainingTotalCols);
            MappedColumnTableModel nextModel = new MappedColumnTableModel(
                model, nextModelCols);
            for (int newIndex = 0; newIndex < nextModelCols; newIndex++) {
                if (newIndex < model.getKeyColumnCount()) {
                    nextModel.mapColumn(newIndex, newIndex);
                } else {
                    nonKeyColsRemaining--;
                    // nextColToMap walks the source columns in order across all files, so no data
                    // column is written twice or skipped.
                    nextModel.mapColumn(nextColToMap++, newIndex);
                }
            }
            outputter.outputData(nextFile,
                Arrays.asList(new TableModel[] { nextModel }));
            outputFiles.add(nextFile);
        }
        return outputFiles;
    }

    private int writeOutputFiles(DataStore totalStore,
        String outputFileBase, File outputFile) {
        return writeOutputFiles(totalStore, outputFileBase, outputFile, this.outputFormat, this.outputDataTypes, this.isBuildFileNames(), this.outputDirectory, this.useDateInOutputName, this.splitCols);
    }

    /**
     * Writes one output per requested data type and returns 0. It returns 3 on the first
     * exception, which also stops the remaining types. A null store or a null type list writes
     * nothing and still returns 0.
     */
    public static int writeOutputFiles(
            DataStore totalStore,
            String outputFileBase, 
            File outputFile, 
            String outputFormat,
            Collection<String> outputDataTypes, 
            boolean buildFileNames,
            File outputDir, 
            boolean useDate,
            int splitCols) {
        TableDataStreamer formatter = 
            FileExportManager.getInstance().getOutputFormatter(
                outputFormat);
        ProcessedLotDataOutputter outputter = new ProcessedLotDataOutputter(
            totalStore);
        outputter.setOutputFormatter(formatter);
       // Creates only the last directory level, because mkdir does not create missing parents.
       if (outputDir != null && !outputDir.exists()) {
            outputDir.mkdir();
        }
        if (totalStore != null && outputDataTypes != null) {
            try {
                for (String outputType : outputDataTypes) {
                    // A given outputFile is used only for the first type, because outputFile is
                    // reset to null after each type. Later types, or every type when
                    // buildFileNames is set, get names built from outputFileBase. The set passed
                    // in by the instance is a HashSet, so the first type does not follow the order
                    // the options were given.
                    if (outputFile == null || buildFileNames) {
                        Date startDate = null;
                        List<LotInsertion> lotInsertions = totalStore
                            .getLotInsertions();
                        if (lotInsertions != null
                            && lotInsertions.size() > 0) {
                            // Built names take their timestamp from the start time of the first
                            // lot insertion. With no insertions, no date is added.
                            startDate = lotInsertions.get(0)
                                .getStartTime();
                        }
                        outputFile = buildOutputFile(outputFileBase,
                            outputType, formatter.getDefaultSuffix(),
                            startDate, outputDir, useDate);
                        try {
                            logger.fine("build output file "
                                + outputFile.getCanonicalPath());
                            // An existing file with the built name is deleted first, so a rerun
                            // replaces the earlier output.
                            if (outputFile.exists()) {
                                outputFile.delete();
                            }
                        } catch (IOException io) {
                            logger.warning("Exception was "
                                + io.toString() + " for "
                                + outputFile);
                            throw io;
                        }
                    }
                    formatter.setOutputName(outputFile.getName());

                    // These formats write the whole store rather than a per-type table model, so
                    // the factory lookup is skipped for them.
                    if (outputFormat.equalsIgnoreCase("galaxy")
                        || outputFormat.equalsIgnoreCase("json")
                        || outputFormat.equalsIgnoreCase("tdtf")) {
                        outputter.outputAllData(outputFile);
                    } else {
                        NewModelView view = factory.getMember(outputType);
                        if (view == null) {
                            logger.warning("No view \"" + outputType + "\" to write");
                            continue;
                        }
                        if (!(view instanceof TableModelView)) {
                            logger.fine("View is not TableModelView");
                            if ((view.getModelClass() != null)
                                && view.getModelClass()
                                .equals(view.getClass())) {
                                // When the view's model class is the view's own class, a new
                                // instance of that class is created and used instead of the
                                // factory member.
                                view = (NewModelView) view
                                    .getModelClass()
                                    .newInstance();
                            }
                            view.recreateModel(totalStore);
                            outputter
                                .outputDataStoreBasedModel(
                                    outputFile, view
                                        .getAllModels());
                            // Cleared here as well because continue skips the reset at the end of
                            // the loop.
                            outputFile = null;
                            continue;
                        } else {
                            view.recreateModel(totalStore);
                            TableModel model = ((TableModelView) view)
                                .getModel();
                            if (model != null) {
                                logger.fine("Outputter of type "
                                    + outputter.getClass()
                                    .getName());
                                // Splitting applies only when splitCols is positive and the model
                                // is wider than it. The cast assumes the model of a TableModelView
                                // is an AbstractDataStoreBasedTableModel.
                                if (splitCols > 0
                                    && model.getColumnCount() > splitCols) {
                                    splitAndOutput(
                                        outputFile,
                                        (AbstractDataStoreBasedTableModel<?>) model,
                                        outputter);
                                } else {
                                    outputter
                                        .outputData(
                                            outputFile,
                                            Arrays
                                                .asList(new TableModel[] { model }));
                                }
                                if (outputFile != null) {
                                    logger.fine("Wrote "
                                        + outputFile
                                        .getCanonicalPath());
                                }
                            } else {
                                logger
                                    .info("View "
                                        + view
                                        + " is not writable");
                            }
                        }
                    }
                    outputFile = null;
                }
            } catch (Exception e) {
                logger.warning(e.toString());
                e.printStackTrace();
                return 3;
            }
        } else {
            logger.info("totalStore is null or outputDataTypes is null");
        }
        return 0;
    }

    /**
     * Records a result in the database when saveResults is on, and in the log file when one is
     * open. An input that is null or no longer exists is not recorded. Success is code 0. Log
     * lines are tab-separated: name, timestamp, Success or Error, and the description.
     */
    private void recordSuccess(File input, int success, String errorDesc) {
        if ((!this.saveResults && this.logWriter == null)
            || input == null || !input.exists()) {
            return;
        }
        DatabaseConnectionManager mgr = DatabaseConnectionManager
            .getInstance();
        if (this.saveResults && mgr != null) {
            try {
                Connection conn = mgr.getCurrentConnection();
                String addFile = "insert into datastorefile values(?,?,?)";
                PreparedStatement s = conn.prepareStatement(addFile);
                s.setString(1, input.getParentFile().getCanonicalPath());
                s.setString(2, input.getCanonicalPath());
                s.setInt(3, success);
                try {
                    logger.finer(addFile);
                    s.executeUpdate();
                } catch (SQLException se) {
                    // An SQL error code of 0 is ignored here. Any other code goes to the outer
                    // handler, which logs it.
                    if (se.getErrorCode() != 0) {
                        throw se;
                    }
                }
                s.close();
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
            } catch (SQLException s) {
                logger.warning(s.toString());
            } catch (IOException i) {
                logger.warning(i.toString());
            }
        }
        if (this.logWriter != null) {
            DateFormat df = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS");
            try {
                this.logWriter.write(String.format(
                    "%s\t%s\t%s\t%s", input.getName(), df
                        .format(new Date()), (success == SUCCESS
                        .intValue() ? "Success" : "Error"),
                    errorDesc));
                this.logWriter.newLine();
                this.logWriter.flush();
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
    }

    /**
     * Reads all inputs into one store and writes them together, naming built outputs after the
     * first input. Returns 1 for an empty list. Otherwise it returns the read code, or the write
     * code when reading returned 0. The store is cleared whatever the result.
     */
    private int convertFiles(List<File> inputFiles, File outputFile) {
        if (inputFiles.size() == 0) {
            return 1;
        }
        int success = 0;
        MultiFileDataStore totalStore = new MultiFileDataStore();

        success = readInputFiles(totalStore, inputFiles,
            (df) -> {
                try {
                    return DataStoreFactory.getInstance()
                        .loadDataFile(df);
                } catch (IOException io) {
                    throw new UncheckedIOException(io);
                }
            });

        logger.info("Finished reading files, begin output");
        if (success == SUCCESS.intValue()) {
            File firstInputFile = inputFiles.get(0);
            success = writeOutputFiles(totalStore, firstInputFile.getName(), outputFile);
        }
        totalStore.clear();
        return success;
    }

    /**
     * In watcher mode, 0 is returned once the monitor's run() returns. The log file is closed on
     * every path, so a converter runs only once with logging.
     */
    public int runConversion() {
        if (runListener) {
            runListener();
            return 0;
        }
        try {
            if (generateStdf) {
                return runConversionToStdf().isEmpty() ? 1 : 0; // 1 when no file was made; not the number made, as 3 means a bad output directory
            }
            return runConversionFromStdf();
        } finally {
            if (logWriter != null) {
                try {
                    logWriter.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }

    }

    /**
     * Each input goes to the converter registered for its original extension. A failure is logged
     * and the next input is tried. DataFiles returned by converters are collected. Only when there
     * are none and an -output file exists are the returned stores written to that file.
     */
    private List<DataFile> runConversionToStdf() {
        List<DataFile> outputs = Lists.newArrayList();
        File finalOutputFile = makeOutputFile();
        MultiFileDataStore multi = null;
        DataStore finalDs = null;

        for (File input : inputFiles) {
            try {
                String inputSuffix = FileUtils.getOriginalExtension(input);
                BiFunction<File, File, Pair<DataFile, DataStore>> converter = 
                    FormatConverters.getInstance().getConverter(
                    inputSuffix);
                if (converter != null) {
                    Pair<DataFile, DataStore> output = converter.apply(
                        input, finalOutputFile == null ? null
                            : finalOutputFile);
                    if (output == null) continue;
                    DataFile df = output.first;
                    if (finalOutputFile != null) {
                        logger.info("final output is "
                            + finalOutputFile.getAbsolutePath());
                        if (finalDs == null) {
                            finalDs = output.second;
                        } else {
                            if (output.second != null) {
                                // A MultiFileDataStore is built only once a second store arrives.
                                // With a single store, finalDs stays that store.
                                if (multi == null) {
                                    multi = new MultiFileDataStore();
                                    multi.addDataStore(finalDs);
                                    finalDs = multi;
                                }
                                multi.addDataStore(output.second);
                            }
                        }
                    }
                    if (df != null) {
                        outputs.add(df);
                    }
                } else {
                    logger.info("Could not determine input type for "
                        + input.getAbsolutePath());
                }
            } catch (Exception io) {
                io.printStackTrace();
                logger.warning(io + " in runConversionCsvToStdf");
            }
        }
        if (outputs.isEmpty()) {
            if(finalOutputFile != null) {
                if (multi == null) {
                    // move the single input file to the final output file
                    if (finalDs != null && inputFiles.size() == 1) {
                        try {
                            Files.move(inputFiles.iterator().next(),
                                finalOutputFile);
                            DataFile df = new DataFile(finalOutputFile);
                            outputs.add(df);
                        } catch (IOException io) {
                            io.printStackTrace();
                        }
                    }
                } else {
                    // Stores are merged into the first one in the order the inputs were read. The
                    // option decides whether superseded duplicate X/Y parts are removed.
                    boolean deleteSuperseded = 
                            NewOptionsManager.getInstance().
                            optionIsTrue("Force Superseding of Duplicate X/Y Parts");
                    DataStore merged = null;
                    for (DataStore ds : multi.getDataStores()) {
                        if (merged == null) {
                            merged = ds;
                        } else {
                            merged.mergeDataStore(ds, deleteSuperseded);
                        }
                    }
                    try {
                        OutputStream output = new BufferedOutputStream(
                                new FileOutputStream(finalOutputFile));
                        // Output is gzip-compressed when FileUtils.isGzipped reports so for the
                        // target file.
                        if (FileUtils.isGzipped(finalOutputFile)) {
                            output = new GZIPOutputStream(output);
                        }
                        merged.save(output, null);
                        output.close();
                        outputs.add(new DataFile(finalOutputFile));
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                }
            }
        }
        return outputs;
    }

    /**
     * With a usable -output file, all inputs are merged into one conversion. Otherwise each file
     * is converted alone with built names and the largest return code wins; for example, codes 0,
     * 5 and 1 give 5.
     */
    private int runConversionFromStdf() {
        File outputFile = makeOutputFile();

        if (outputFile != null) {
            return convertFiles(inputFiles, outputFile);
        } else {
            // Forces built names so that each input gets its own output instead of one shared
            // file.
            setBuildFileNames(true);
            // process one file at a time
            List<File> singleItemList = new LinkedList<File>();
            int maxRtn = 0;
            for (File input : inputFiles) {
                singleItemList.clear();
                singleItemList.add(input);
                int rtn = convertFiles(singleItemList, null);
                if (rtn > maxRtn) {
                    maxRtn = rtn;
                }
            }
            return maxRtn;
        }
    }

    /**
     * Returns null both when no -output was given and when its parent directory is missing, and
     * callers then fall back to per-file names. A bare name with no parent is used as is.
     */
    private File makeOutputFile() {
        if (this.outputFileName != null) {
            File outputFile = new File(this.outputFileName);
            if (outputFile.getParentFile() != null
                && !outputFile.getParentFile().exists()) {
                return null;
            }
            return outputFile;
        }
        return null;
    }
    
    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    static Set<BigInteger> getBlackList() {
        Set<BigInteger> blCopy = Sets.newTreeSet();
        blCopy.addAll(keyBlackList);
        return blCopy;
    }

    private static Options makeOptions() {
        Options options = new Options();
        options.addOption("split", true,
            "splits output into a number of files having no more than the given"
            + " # of columns per file. \n"
            + "Put the value ### in the output file name to indicate where "
            + "the file number should go, if not at the end");
        options.addOption("output", true,
            "to output results to file instead of standard out");
        options.addOption(
            "outputdir",
            true,
            "to output results to files in directory, with"
            + " name derived from input file name and data type");
        options.addOption("parametric", false,
            "to output parametric data, on by default");
        options.addOption("parametric_records", false,
            "to output parametric data with one row per device result");
        options.addOption("functional_records", false,
            "to output functional data with one row per device result");
        options.addOption("hardbin", false,
            "output hardware bin summary data");
        options.addOption("softbin", false,
            "output software bin summary data");
        options.addOption("test_summary", false,
            "output test summary data, including limits");
        options.addOption("file_summary", false,
            "output file summary, including bin and test failure counts");
        options.addOption("multi_by_test", false,
            "output multiple parametric result parametric data with devices as columns");
        options.addOption("multi_parametric", false,
            "output multiple parametric result parametric data");
        options.addOption("test_descriptions", false,
            "output information about all tests");
        options.addOption("part_summary", false,
            "output summary data for each device");
        options.addOption("part_test", false,
            "output one row per test per device");
        options.addOption("mir", false, "output MIR records");
        options.addOption("part_count_records", false,
            "output part count (PCR) records");
        options.addOption("test_synopsis", false,
            "output summaries of test results");
        options.addOption("param_test_details", false,
            "details about parametric tests");
        options.addOption("functional_test_details", false,
            "details about functional tests");

        options.addOption("inputdir", true,
            "to read input files from given directory, optionally recursively");
        options.addOption("recursive", false,
            "to read input files from subdirectories of inputdir");
        options.addOption("wafer_map", false,
            "to generate a wafer-shaped wafer map representation");
        options.addOption("help", false, "to get this information");
        options.addOption("jsl", false, "output data in JMP JSL format");
        options.addOption("csv", false, "output data in CSV format");
        options.addOption("tdtf", false, "output data to inter-application TDTF");
        options.addOption("xlsx", false, "output data to Excel XLSX format");
        options.addOption("html", false, "output data to HTML format");
        options.addOption("xml", false, "output data to XML format");
        options.addOption("json", false, "output data to JSON format");
        options.addOption("stdf", false, "output data to STDF from input CSV");
        options.addOption("allrecordtypes", false,
            "output separate files for each STDF record type");
        options.addOption("galaxy", false, "output data to Galaxy load format");
        options.addOption("saveresults", false,
            "indicates that results should be saved to avoid repeat conversions");
        options.addOption(
            "includepf",
            false,
            "include pass-fail column for each test in parametric results reports");
        options.addOption("ignoreflags", false,
            "ignore test and parm flags when generating output files");
        options.addOption("alltestinfo", false,
            "save all test info (such as name and limits) in every result record");
        options.addOption(
            "timestampoutput",
            false,
            "indicates that output file names should include a timestamp derived from input data");
        options.addOption("logfile", true,
            "path to a logfile listing processed input files");
        options.addOption("version", false,
            "prints the current version number of DataFileConverter");
        options.addOption("setlicense", true, "sets the license key");
        options
                .addOption(
                        "watcher",
                        false,
                        "indicates that program should keep running and watch for new files");

        Option setOption = new Option("setoption", true,
                "sets the named options to true");
        // With unlimited values, every following non-option token is taken as an option name.
        // Input file names placed right after -setoption or -unsetoption are therefore consumed.
        setOption.setArgs(Option.UNLIMITED_VALUES);
        options.addOption(setOption);
        Option unsetOption = new Option("unsetoption", true,
                "sets the named options to false");
        unsetOption.setArgs(Option.UNLIMITED_VALUES);
        options.addOption(unsetOption);
        options.addOption("listoptions", false,
                "list all available configuration options");
        options.addOption("removelicense", false,
                "removes the license key");
        options.addOption("scratch_dir", true, "set directory for temporary files");
        options.addOption("far", false, "Write FAR record file");
        options.addOption("atr", false, "Write ATR record file");
        options.addOption("mir", false, "Write MIR record file");
        options.addOption("mrr", false, "Write MRR record file");
        options.addOption("pcr", false, "Write PCR record file");
        options.addOption("hbr", false, "Write HBR record file");
        options.addOption("sbr", false, "Write SBR record file");
        options.addOption("pmr", false, "Write PMR record file");
        options.addOption("pgr", false, "Write PGR record file");
        options.addOption("plr", false, "Write PLR record file");
        options.addOption("rdr", false, "Write RDR record file");
        options.addOption("sdr", false, "Write SDR record file");
        options.addOption("psr", false, "Write PSR record file");
        options.addOption("wir", false, "Write WIR record file");
        options.addOption("wrr", false, "Write WRR record file");
        options.addOption("wcr", false, "Write WCR record file");
        options.addOption("pir", false, "Write PIR record file");
        options.addOption("prr", false, "Write PRR record file");
        options.addOption("tsr", false, "Write TSR record file");
        options.addOption("ptr", false, "Write PTR record file");
        options.addOption("mpr", false, "Write MPR record file");
        options.addOption("ftr", false, "Write FTR record file");
        options.addOption("bps", false, "Write BPS record file");
        options.addOption("eps", false, "Write EPS record file");
        options.addOption("gdr", false, "Write GDR record file");
        options.addOption("dtr", false, "Write DTR record file");

        return options;
    }

    private static void printHelp(Options options) {
        HelpFormatter hf = new HelpFormatter();
        hf.printHelp("spry.stdf.converter.DataFileConverter", options);
    }

    private void showVersion() {
        showVersion(getClass());
    }

    /**
     * Prints version, VM and license details. A missing version file is reported, and the rest is
     * still printed.
     */
    public static void showVersion(Class c) {
        String version = null;
        try {
            version = VersionFile.getVersion(c,
                "/spry/stdf/converter/STDFConverter.version");
            System.out.println("StdfConverter version " + version);

        } catch (Exception e) {
            System.err.println("Version not found: " + e.getMessage());
        }
        String vmVersion = System.getProperty("java.vm.version");
        BigInteger num = LicenseChecker.findSerialNumber("StdfConverter");
        String lineSep = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append(lineSep);
        sb.append("Copyright Acme Tools Ltd, 2005-2025");
        sb.append(lineSep);
        sb.append("Java VM version ");
        sb.append(vmVersion);
        sb.append(lineSep);
        sb.append("License ");
        sb.append(num.longValue() == 812 ? "temp" : num.toString());
        Date expiration = LicenseChecker.getExpiration(num);
        sb.append(expiration == null ? 
            num.toString() : 
            " expires on " + StringUtils.dateOnly.format(
            expiration));
        
        sb.append(lineSep);
        sb.append("Includes components developed by the Apache Commons project and Google");
        sb.append(lineSep);
        sb.append("See http://www.apache.org/licenses/ for Apache Commons "
                + " license and copyright information\n");
        sb.append("See http://commons.apache.org/ for information about"
                + " the Apache Commons project\n");
        sb.append("The Google Guava libary is used under the Apache license. \n"
                + "See https://code.google.com/p/guava-libraries/source/checkout"
                + " for source information\n");
        System.out.println(sb.toString());
    }

    /**
     * Applies each option to converter in a fixed order, and later settings override earlier ones.
     * Exits with 2 when there are no arguments, 3 on a parse error or a missing output directory,
     * and 5 when no input files were found and no other action was requested.
     */
    protected void processCommandLine(String[] args,
        DataFileConverter converter) {
        boolean finishing = false;
           // create the parser
        CommandLine line = null;

        PosixParser parser = new PosixParser();

        Options options = makeOptions();
        if (args.length == 0) {
            printHelp(options);
            System.exit(2);
        }
        try {
            // parse the command line arguments
            line = parser.parse(options, args);
        } catch (ParseException exp) {
            logger.warning("Command line parsing failed.  Reason: "
                + exp.getMessage());
            System.exit(3);
        }

        // line option processing
        if (line.hasOption("help")) {
            finishing = true;
            printHelp(options);
        }
        if (line.hasOption("saveresults")) {
            converter.setSaveResults(true);
        }
        if (line.hasOption("timestampoutput")) {
            converter.setTimestampOutput(true);
        }
        if (line.hasOption("parametric")) {
            converter.addOutputDataType("Parametric Results");
        }

        if (line.hasOption("hardbin")) {
            converter.addOutputDataType("Hardware Bin Records (HBR)");
        }

        if (line.hasOption("softbin")) {
            converter.addOutputDataType("Software Bin Records (SBR)");
        }

        if (line.hasOption("file_summary")) {
            converter.addOutputDataType("File Summary");
        }

        if (line.hasOption("test_summary")) {
            converter.addOutputDataType("Statistics ");
        }
        if (line.hasOption("testsummary")) {
            converter.addOutputDataType("Statistics ");
        }
        if (line.hasOption("multi_parametric")) {
            converter.addOutputDataType("Multiple Parametric Records (MPR)");
        }

        if (line.hasOption("multi_by_test")) {
            converter.addOutputDataType("Multiple Results by Test");
        }

        if (line.hasOption("test_descriptions")) {
            converter.addOutputDataType("Test Descriptions");
        }

        if (line.hasOption("parametric_records")) {
            converter.addOutputDataType("Parametric Results");
        }

        if (line.hasOption("part_summary")) {
            converter.addOutputDataType("Part Summary");
        }
        if (line.hasOption("part_test")) {
            converter.addOutputDataType("Part Test Rows");
        }
        // outputDataTypes is a set, so asking for the same type twice, for example -hardbin with
        // -hbr, still writes it once.
        if (line.hasOption("part_count_records") || line.hasOption("pcr")) {
            converter.addOutputDataType("Part Count Records (PCR)");
        }

        if (line.hasOption("atr")) {
        	converter.addOutputDataType("Audit Trail Records (ATR)");
        }
        if (line.hasOption("mir")) {
        	converter.addOutputDataType("Master Information Record (MIR)");
        }
        if (line.hasOption("mrr")) {
        	converter.addOutputDataType("Master Results Record (MRR)");
        }
        if (line.hasOption("hbr")) {
        	converter.addOutputDataType("Hardware Bin Records (HBR)");
        }
        if (line.hasOption("sbr")) {
        	converter.addOutputDataType("Software Bin Records (SBR)");
        }
        if (line.hasOption("pmr")) {
        	converter.addOutputDataType("Pin Map Records (PMR)");
        }
        if (line.hasOption("pgr")) {
        	converter.addOutputDataType("Pin Group Records (PGR)");
        }
        if (line.hasOption("plr")) {
        	converter.addOutputDataType("Pin List Records (PLR)");
        }
        if (line.hasOption("sdr")) {
        	converter.addOutputDataType("Site Description Records (SDR)");
        }
        if (line.hasOption("wir")) {
        	converter.addOutputDataType("Wafer Information Records (WIR)");
        }
        if (line.hasOption("wrr")) {
        	converter.addOutputDataType("Wafer Result Records (WRR)");
        }
        if (line.hasOption("wcr")) {
        	converter.addOutputDataType("Wafer Configuration Records (WCR)");
        }
        if (line.hasOption("pir")) {
        	converter.addOutputDataType("Part Information Records (PIR)");
        }
        if (line.hasOption("prr")) {
        	converter.addOutputDataType("Part Result Records (PRR)");
        }
        if (line.hasOption("ptr")) {
        	converter.addOutputDataType("Parametric Test Records (PTR)");
        }
        if (line.hasOption("mpr")) {
        	converter.addOutputDataType("Multiple Parametric Records (MPR)");
        }
        if (line.hasOption("ftr")) {
        	converter.addOutputDataType("Functional Test Records (FTR)");
        }
        if (line.hasOption("gdr")) {
        	converter.addOutputDataType("Generic Data Records (GDR)");
        }
        if (line.hasOption("dtr")) {
        	converter.addOutputDataType("Datalog Text Records (DTR)");
        }

        if (line.hasOption("test_synopsis") || line.hasOption("tsr")) {
            converter.addOutputDataType("Test Synopsis Records (TSR)");
        }	    
        if (line.hasOption("wafer_map")) {
            converter.addOutputDataType("Wafer Bin Map Csv");
        }
        // When several format flags are given, the last one checked wins: galaxy over json over
        // xml, and so on.
        if (line.hasOption("jsl")) {
            converter.setOutputFormat("jsl");
        }
        if (line.hasOption("csv")) {
            converter.setOutputFormat("csv");
        }
        if (line.hasOption("tdtf")) {
            converter.setOutputFormat("tdtf");
        }
        if (line.hasOption("xlsx")) {
            converter.setOutputFormat("xlsx");
        }
        if (line.hasOption("html")) {
            converter.setOutputFormat("html");
        }
        if (line.hasOption("xml")) {
            converter.setOutputFormat("xml");
        }
        if (line.hasOption("json")) {
            converter.setOutputFormat("json");
        }
        if (line.hasOption("galaxy")) {
            converter.setOutputFormat("galaxy");
        }
        if (line.hasOption("format")) {
            converter.setOutputFormat(line.getOptionValue("format"));
        }
        if (line.hasOption("watcher")) {
            converter.runListener = true;
        }
        if (line.hasOption("setlicense")) {
            finishing = true;

            converter.setLicenseKey(line.getOptionValue("setlicense"));

        }
        if (line.hasOption("setoption")) {
            finishing = true;
            for (String optionName : 
                line.getOptionValues("setoption")) {
                NewOptionsManager.getInstance()
                        .setTransientOption(optionName);
            }
        }
        if (line.hasOption("unsetoption")) {
            finishing = true;
            for (String optionName : line.getOptionValues("unsetoption")) {
                NewOptionsManager.getInstance().unsetTransientOption(
                    optionName);
            }
        }
        if (line.hasOption("listoptions")) {
            finishing = true;
            String lineEnd = System.getProperty("line.separator");
            NewOptionsManager mgr = NewOptionsManager.getInstance();
            for (String key : mgr.getOptions()) {
                System.out.format("%s: %s%s", key, mgr
                        .getOption(key), lineEnd);
            }
        }

        // A scratch directory that does not exist is ignored without a message.
        if (line.hasOption("scratch_dir")) {
            File newScratchDir = new File(line.getOptionValue("scratch_dir"));
            if (newScratchDir.exists()) {
                ScratchDirectory.getInstance().setScratchDir(newScratchDir);
            }
        }

        // Only a license with no expiration is removed, by saving an empty serial number.
        if (line.hasOption("removelicense")) {
            Date expiration = LicenseChecker.getExpiration(LicenseChecker.
            		findSerialNumber("StdfConverter"));
            if (expiration == null) {
                LicenseChecker.saveNewSerialNumber("StdfConverter", "");
                logger.info("Removed license key");
            }
            else
            	logger.warning("Error, cannot remove a trial or limited-duration license.");
            finishing = true;
        }
        if (line.hasOption("output")) {
            converter.setOutputFileName(line.getOptionValue("output"));
        }
        if (line.hasOption("outputdir")) {
            converter.setOutputDirectory(new File(line.getOptionValue(
                "outputdir")));
        }
        if (line.hasOption("allrecordtypes")) {
            converter.setWriteAllRecordTypes();
        }
        if (line.hasOption("logfile")) {
            converter.setLogFile(line.getOptionValue("logfile"));
        }
        if (line.hasOption("includepf")) {
            NewOptionsManager.getInstance().setOption(
                "Show PF Per Test", Boolean.TRUE);
        }
        if (line.hasOption("alltestinfo")) {
            NewOptionsManager.getInstance().setOption(
                "Save All Test Info In Every Record", Boolean.TRUE);
        }
				
		// An unparseable value leaves the previous split setting in place. The default is -1,
		// which disables splitting.
		if (line.hasOption("split")) {
	        try
	        {
				converter.setSplitCols(Integer.parseInt(line.getOptionValue("split")));
	        }
	        catch (NumberFormatException n)
	        {
	        	logger.info("Ignoring illegal split value "+
	        			line.getOptionValue("split"));
	        }
		}
		
        // recursive must be set before setInputDirectory, because that call reads the directory at
        // once.
        if (line.hasOption("inputdir")) {
            if (line.hasOption("recursive")) {
                converter.setRecursiveInputRead(true);
            }
            converter.setInputDirectory(new File(line
                .getOptionValue("inputdir")));
        }
        if (line.hasOption("stdf")) {
            converter.setGenerateStdf(true);
        }
        
        // Parametric results are written when no data type was chosen.
        if (converter.outputDataTypes.size() == 0) {
            converter.addOutputDataType("Parametric Results");
        }

        // Files named on the command line are added after those found in the input directory.
        converter.setInputFileNames(line.getArgList());

        if (line.hasOption("version")) {
            showVersion();
        }
        // Actions such as -help or -setoption set finishing, which lets the run continue without
        // input files.
        if (!converter.runListener
            && !finishing
            && converter.getInputFiles().isEmpty()) {
            if (line.hasOption("inputdir")) {
                logger.info("Input directory has no files to convert");
            }
            System.err.println("Error: No input files were provided");
            NewOptionsManager.getInstance().restoreTransientOptions();
            System.exit(5);
        }
    }

    protected String getApp() {
        return app;
    }

    /**
     * Restores transient options, then exits with 3. Setters call it, so setting a bad path never
     * returns.
     */
    void invalidOutputDir() {
        System.err.println("Non-existent directory for output file " +
            this.getOutputFileName());
        NewOptionsManager.getInstance().restoreTransientOptions();
        System.exit(3);
    }

    /**
     * Command-line handling runs before the license check, so -help, -version, -setlicense and
     * option changes take effect even without a license. Exit codes: -1 means no license, 1 or 3
     * come from the conversion, 4 means out of memory, 6 means any other error, and everything
     * else is 0. A conversion code such as 5 therefore exits as 0.
     */
    public static void main(String[] args) {
        DataFileConverter converter = new DataFileConverter();

        converter.processCommandLine(args, converter);
 
        BigInteger serialNumber = LicenseChecker.findSerialNumber(converter.getApp(), true);
        if (!LicenseChecker.VerifyValidSerialNumber(
            serialNumber, keys, keyBlackList, apiKey)) {
            System.err.println("You do not have a valid license" + 
                    " so DataFileConverter will not run.");
            System.exit(-1);
        }
        // time to actually do some work
        int rtnCode = 0;
        try {
            int conversionReturn = converter.runConversion();
            if (conversionReturn == 1 || conversionReturn == 3) {
                rtnCode = conversionReturn;
            }
        } catch (OutOfMemoryError e) {
            System.err.println("Conversion ran out of memory");
            rtnCode = 4;
        } catch (Throwable t) {
            t.printStackTrace();
            rtnCode = 6;
        }
        // Transient options set with -setoption or -unsetoption are restored before every exit
        // that follows command-line handling.
        NewOptionsManager.getInstance().restoreTransientOptions();
        System.exit(rtnCode);
    }
}

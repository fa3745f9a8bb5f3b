/*
 * Turns data files into record-based data stores by parsing each stream as STDF, and merges
 * several results into a MultiFileDataStore. loadFileList and the shorter loadDataFile overloads
 * all end in the six-argument loadDataFile. That method walks a DataFileIterator and hands each
 * stream to loadStdf4File. loadStdf4File wires a StdfReader to a generator, reads the stream,
 * gathers parse errors into one ErrorStore and may rebuild summary records. openStream picks a
 * reflective S3 opener for files under an "s3" directory and adds gzip decoding by file extension.
 */
package spry.model;

import com.google.common.io.Files;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.input.RecordUser;
import spry.model.test.TestFilter;
import spry.model.util.ExceptionHandlerManager;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreGenerator;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.StdfUser;
import spry.util.ApplicationSettings;
import spry.util.ErrorStore;
import spry.util.Pair;
import spry.util.TooManyErrorsException;
import spry.util.ValidationError;

public class DataStoreFactory {

    private static Logger logger = Logger.getLogger("spry.model");

    /**
     * Created on the first getInstance call and then reused for every later call.
     */
    private static DataStoreFactory instance = null;

    /**
     * Function to get the instance of the DataStoreFactory class Creates the
     * instance of the class if it does not exist
     * 
     * @return instance a DataStoreFactory object
     */
    public static DataStoreFactory getInstance() {
        if (instance == null) {
            instance = new DataStoreFactory();
        }
        return instance;
    }

    private DataStoreFactory() {

    }

    /**
     * A null array gives null and null entries are skipped. A MultiFileDataStore is returned even
     * when it ends up empty or holds one store.
     */
    public DataStore mergeDataStores(RecordBasedDataStore[] data) {
        if (data == null)
            return null;
        MultiFileDataStore mergedStore = new MultiFileDataStore();
        for (int i = 0; i < data.length; i++) {
            if (data[i] != null)
                mergedStore.addDataStore(data[i]);
        }
        return mergedStore;
    }

    /**
     * Loads with no test filter and with records saved.
     */
    public RecordBasedDataStore loadFileList(Collection<DataFile> files) throws IOException {

        return loadFileList(files, null, true);

    }

    /**
     * Each file is skipped if it is null, has no source file, or neither exists locally nor sits
     * under an s3 directory. An exception while loading one file is printed and the loop goes on
     * to the next. The result is null when nothing loaded.
     */
    public RecordBasedDataStore loadFileList(Collection<DataFile> files, TestFilter tf,
            boolean saveRecords) throws IOException {
        if (files == null) {
            return null;
        }

        RecordBasedDataStore ds = null;

        for (DataFile f : files) {
            try {
                RecordBasedDataStore newDs = null;
                if (f != null && f.getSourceFile() != null
                        && (f.getSourceFile().exists() || isS3Path(f.getSourceFile()))) {

                    // No progress listener is passed, and parts are always saved on this path.
                    newDs = loadDataFile(f, null, tf, true, saveRecords);
                }

                // With files A, B and C, ds becomes A, then a new MultiFileDataStore holding A and
                // B, and then C is appended to that same multi store.
                if (newDs != null) {
                    if (ds == null) {
                        ds = newDs;
                    } else if (ds instanceof MultiFileDataStore) {
                        ((MultiFileDataStore) ds).addDataStore(newDs);
                    } else {
                        MultiFileDataStore mds = new MultiFileDataStore();
                        mds.addDataStore(ds);
                        mds.addDataStore(newDs);
                        ds = mds;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ds;
    }

    public RecordBasedDataStore loadDataFile(File dataFile) throws IOException,
            TooManyErrorsException {
        // Wraps the File in a DataFile and loads with no listener or filter, saving parts and
        // records.
        return loadDataFile(new DataFile(dataFile), null, null, true, true);
    }

    public RecordBasedDataStore loadDataFile(DataFile dataFile) throws IOException,
            TooManyErrorsException {
        return loadDataFile(dataFile, null, null, true, true);
    }

    public RecordBasedDataStore loadDataFile(DataFile dataFile,
            PropertyChangeListener l, TestFilter tf, boolean saveParts, boolean saveRecords)
            throws IOException, TooManyErrorsException {
        // Builds the test result table during loading rather than deferring it.
        return loadDataFile(dataFile, l, tf, saveParts, saveRecords, false);
    }

    /**
     * @param dataFile to load
     * @param l PropertyChangeListener to notify as file is loaded
     * @param tf TestFilter to apply to the data
     * @return DataStore loaded from data file
     */
    public RecordBasedDataStore loadDataFile(DataFile dataFile,
            PropertyChangeListener l, TestFilter tf, boolean saveParts, boolean saveRecords,
            boolean deferTestResultTableBuild) throws IOException, TooManyErrorsException {

        if (dataFile == null) {
            logger.info("Null data file cannot be loaded");
            return null;
        }

        // Each step of the iterator gives a DataFile paired with its open InputStream, and each
        // pair is loaded as its own STDF store.
        DataFileIterator df = new DataFileIterator(dataFile);
        RecordBasedDataStore ds = null;

        while (df.hasNext()) {

            Pair<DataFile, InputStream> nextDf = df.next();
            try {
                // nextDs is null when the stream yielded no lot insertion.
                RecordBasedDataStore nextDs =
                        loadStdf4File(nextDf.second(), nextDf.first(), l, tf, saveParts,
                                saveRecords, deferTestResultTableBuild);

                if (nextDs == null) {
                    logger.info("ds is null here");
                }

                // Same merge rule as loadFileList: the first store stands alone, and from the
                // second on the stores are gathered in one MultiFileDataStore.
                if (ds != null) {
                    if (ds instanceof MultiFileDataStore) {
                        ((MultiFileDataStore) ds).addDataStore(nextDs);
                    } else {
                        MultiFileDataStore multi = new MultiFileDataStore();
                        multi.addDataStore(ds);
                        multi.addDataStore(nextDs);
                        ds = multi;
                    }
                } else {
                    ds = nextDs;
                }
            } finally {
                // The finally block closes each stream whether loading returned or threw, before
                // the next pair is taken.
                nextDf.second().close();
            }
        }

        df.close();

        return ds;
    }

    /**
     * Checks only ancestor directory names, case-sensitively, not the file's own name. For
     * /data/s3/lot.stdf the parent "s3" gives true; /data/S3/lot.stdf gives false.
     */
    public static boolean isS3Path(File f) {
        File p = f.getParentFile();

        while (p != null) {

            if (p.getName().equals("s3")) {
                logger.fine("True for " + f.getAbsolutePath());
                return true;
            }

            p = p.getParentFile();
        }

        return false;
    }

    /**
     * Any failure in the reflective S3 path is printed and falls back to a plain FileInputStream
     * on the same File.
     */
    public static InputStream openStream(File f) throws IOException {
        InputStream baseStream = null;

        if (isS3Path(f)) {
            try {
                Class<?> cl = Class.forName("spry.qlc.utils.AwsS3Utils");
                Method opener = null;
                // If several public methods share this name, the last one listed wins.
                for (Method m : cl.getMethods()) {
                    if (m.getName().equals("makeStreamFromStoredName")) {
                        opener = m;
                    }
                }
                if (opener == null) {
                    logger.warning("Could not find makeStreamFromStoredName");
                } else {
                    // The null receiver means the method is invoked as a static method, with the
                    // File as its only argument.
                    baseStream = (InputStream) opener.invoke(null, f);
                }
            } catch (Throwable tw) {
                tw.printStackTrace();
            }
        }

        if (baseStream == null) {
            baseStream = new FileInputStream(f);
        }

        // Guava returns the text after the last dot, so "lot.stdf.gz" gives "gz" and is
        // decompressed. A name with no dot gives an empty suffix and a plain buffered stream.
        String currentSuffix = Files.getFileExtension(f.getName());

        if (currentSuffix.equalsIgnoreCase("gz") || currentSuffix.equalsIgnoreCase("stdgz")) {
            return new BufferedInputStream(new GZIPInputStream(baseStream));
        }

        return new BufferedInputStream(baseStream);

    }

    /**
     * Returns null when no lot insertion was read. A TooManyErrorsException propagates. Any other
     * Throwable is printed, passed to ExceptionHandlerManager, and the store as built so far is
     * returned. The caller owns and closes the stream.
     */
    private RecordBasedDataStore loadStdf4File(InputStream is, DataFile dataFile,
            PropertyChangeListener l, TestFilter tf, boolean saveParts, boolean saveRecords,
            boolean deferTestResultTableBuild) throws TooManyErrorsException {
        ErrorStore es =
                new ErrorStore(Logger.getLogger("spry.reader.stdf"));

        StdfDataStore dataStore = null;
        RecordUser recordUser = null;
        StdfUser stdfUser = null;

        try {
            // The generator serves as both the record user and the STDF user. It shares the
            // ErrorStore with the data store.
            StdfDataStoreGenerator sg = new StdfDataStoreGenerator(dataFile);
            recordUser = sg;
            stdfUser = sg;
            sg.setErrorStore(es);

            dataStore =
                    new StdfDataStore(dataFile, sg, tf, saveParts,
                            saveRecords, deferTestResultTableBuild, es);

        } catch (NoClassDefFoundError ne) {
            // generator class unavailable: fall back to the data store's own users
            dataStore = new StdfDataStore(dataFile);
            dataStore.initialize();
            stdfUser = dataStore.getStdfUser();
            recordUser = dataStore.getRecordUser();
        }
        StdfReader reader = new StdfReader();

        // The listener gets the reader's progress events.
        if (l != null)
            reader.addProgressListener(l);

        if (stdfUser != null) {
            reader.setUser(stdfUser);
        }
        if (recordUser != null) {
            reader.addRecordUser(recordUser);
        }

        try {
            reader.readFile(is, dataFile);

            // Reader parse errors join the generator's errors in the same ErrorStore.
            es.getErrors().addAll(reader.getParseErrors().getErrors());

            List<LotInsertion> lotInsertions = dataStore.getLotInsertions();

            LotInsertion lotInsertion = null;

            // Only the first lot insertion gets the source file and the summary option check.
            if (lotInsertions.size() >= 1) {
                lotInsertion = lotInsertions.get(0);
            }

            if (lotInsertion != null) {
                lotInsertion.setSourceFile(dataFile);

                // some options need to be handled after trying to parse the data, as we need to
                // know the details of the data, or if we read corrupt bytes

                if (ApplicationSettings.checkOptionSafely("Always Recreate STDF Summary Records")) {

                    recreateSummaries(dataStore, reader.getBytesSkipped(), lotInsertion, es);
                }
            } else {
                logger.info("lot insertion is null");
                // A null result tells loadDataFile that this stream held no usable lot.
                dataStore = null;
            }

        } catch (TooManyErrorsException tme) {
            // Rethrown here so the catch-all below does not swallow it.
            throw tme;
        }

        catch (Throwable e) {
            e.printStackTrace();

            ExceptionHandlerManager.getInstance().handleException(e);
        }
        return dataStore;

    }

    /**
     * Adds a ValidationError instead of rebuilding in two cases: corrupt bytes were skipped, or
     * the store's total part count exceeds the parts actually seen. For example, summaries
     * claiming 1000 parts against 980 part results give 1000 > 980, so nothing is rebuilt. At 980
     * or fewer the summaries are recreated.
     */
    private void recreateSummaries(StdfDataStore dataStore, boolean bytesSkipped,
            LotInsertion lotInsertion, ErrorStore errors) {
        if (bytesSkipped) {
            errors.addError(new ValidationError(
                    "Did not automatically recreate summaries even though option is set because corrupt bytes were read in file.  These could cause data included in summary records in file to be lost if the summaries are recreated"));
        } else {

            if (dataStore.getTotalPartCount() > lotInsertion.getPartResultCount()) {

                errors.addError(new ValidationError(
                        "Did not automatically recreate summaries even though option is set because the PCR summary records indicated that more parts were tested than were seen in the file.  This could indicate partial datalogging, and recreating the summary records would cause data to be lost since the recreated summaries would only include the datalogged parts. "));

            } else {
                dataStore.recreateSummaries(true);
            }

        }
    }



}

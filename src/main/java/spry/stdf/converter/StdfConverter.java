/*
 * Command-line entry point that parses arguments, refuses to run without a valid license, limits
 * reader and model logging, makes sure the output option entries exist, runs the conversion and
 * exits with a status code. A conversion result of 1 or 3 exits with that code, running out of
 * memory gives 4 and any other throwable gives 6. Otherwise the process pauses a second and exits
 * 0.
 */
package spry.stdf.converter;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import spry.model.DataStoreFactory;
import spry.util.NewOptionsManager;

public final class StdfConverter {
    private static Logger logger = Logger.getLogger("spry.ui");

    static {
        // Loading this class forces the data store factory's shared instance to be created before
        // main runs.
        DataStoreFactory.getInstance();
    }

    public static void main(String[] args) {
        final DataFileConverter converter = new DataFileConverter();
        converter.processCommandLine(args, converter);

        if (!ConverterSupport.isLicensed()) {
            System.err.println("You do not have a valid license so StdfConverter will not run.");
            System.exit(-1);
        }

        limitLogging(Level.WARNING, "spry.reader.stdf");
        limitLogging(Level.WARNING, "spry.model");

        logger.info("Starting");

        final NewOptionsManager om = NewOptionsManager.getInstance();

        // Each option is created only when absent, so an existing setting is kept.
        if( om.getOption("CsvOutput") == null )
            om.createOption("CsvOutput", "spry.output.CsvOutput", null);
        if( om.getOption("JSLOutput") == null )
            om.createOption("JSLOutput", "spry.ui.pro.JSLOutput", null);
        if( om.getOption("XlsOutput") == null )
            om.createOption("XlsOutput", "spry.ui.pro.XlsOutput", null);
        if( om.getOption("XMLOutput") == null )
            om.createOption("XMLOutput", "spry.output.XMLOutput", null);

        try {
            int conversionReturn = converter.runConversion();

            // 1 signals an input that could not be read, 3 an output that could not be written
            if (conversionReturn == 1 || conversionReturn == 3) {
                // System.exit does not return, so the finally block would not run on this path;
                // options are restored first.
                NewOptionsManager.getInstance().restoreTransientOptions();
                System.exit(conversionReturn);
            }
        } catch (OutOfMemoryError e) {
            System.err.println("Conversion ran out of memory");
            System.exit(4);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(6);
        } finally {
            NewOptionsManager.getInstance().restoreTransientOptions();
        }

        long sleepTime = 1000;
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e1) {
            // ignore this
        }

        logger.info("Finishing");
        System.exit(0);
    }

    private static void limitLogging(Level minLevel, String pkg) {
        // Sets both the logger and a new console handler to the minimum level, so only records at
        // that level or above are printed through this handler.
        Logger readerLogger = Logger.getLogger(pkg);
        readerLogger.setLevel(minLevel);
        ConsoleHandler handler = new ConsoleHandler();
        handler.setLevel(minLevel);
        readerLogger.addHandler(handler);
    }
}

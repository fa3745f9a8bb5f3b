/*
 * Merges STDF data files named on the command line into one and writes the result out,
 * gzip-compressed when forced or when FileUtils reports the target as gzipped. main first requires
 * a license, then walks the arguments in order: flags pick the output path or set transient
 * options, and each existing file is loaded through DataStoreFactory. The first loaded store
 * becomes the destination and later ones are merged into it. The wafer-merge application option is
 * switched on for the run and put back after the save, once transient options are restored.
 */
package spry.stdf.converter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.zip.GZIPOutputStream;

import spry.input.DataFile;
import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;
import spry.model.util.license.LicenseChecker;
import spry.reader.stdf.StdfDataStore;
import spry.util.ApplicationSettings;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;

public class StdfMerger {
    /**
     * When true, saveFile gzips the output whatever FileUtils.isGzipped reports for the target.
     */
    private static boolean forceGz = false;
  

    /**
     * Writes ds to df's source file through a buffered stream, wrapped in gzip when forced or when
     * the target is reported as gzipped; the inner try closes the gzip stream first so its trailer
     * reaches the file before the buffered stream closes.
     */
    public static void saveFile (StdfDataStore ds, DataFile df) throws IOException
    {
    	System.err.println("merge into " + df.getSourceFile().getAbsolutePath());
		try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(df.getSourceFile()))) {
			if (forceGz || FileUtils.isGzipped(df.getSourceFile())) {
				try (GZIPOutputStream gzOutput = new GZIPOutputStream(output)) {
					ds.save(gzOutput, df);
				}			
			}
			else {
				ds.save(output, df);
			}
		}
    }
    private static final String version = "1.6.1";

    /**
     * The main method of StdfMerger class. It reads stdf files and merges them into 
     * a single one. The command-line arguments are the input stdf file names.
     */
    public static void main(String[] args) {
        // Stops with status 1 before any file is read, telling the user whether a serial number
        // was found at all or which one was rejected.
        if ( !ConverterSupport.isLicensed() )
        {
            System.err.println ("You do not have a valid license so StdfMerger will not run.");
            BigInteger license = LicenseChecker.findSerialNumber("StdfConverter", false);
            if (license == null) {
            	System.err.println("No license was found");
            }
            else {
            	System.err.println(license.toString() + " is not valid");
            }
            System.exit (1);
        }
        // The usage text names the destination first because, unless -o is given, the first
        // loadable file is both the merge target and the output path.
        if (args.length < 1) {
            System.out.println ("Usage: [File into which others will be merged] <1st to be merged> <2nd to be merged>...");
            System.exit (1);
        }

        try
        {
            File destFile = null;

            // Saves the current wafer-merge setting so it can be put back after the save, since
            // the run forces it on.
            Boolean originalMerge = ApplicationSettings.checkOptionSafely("Merge Wafers When Merging Files");
            ApplicationSettings.setOptionSafely("Merge Wafers When Merging Files",  true);
            
            StdfDataStore dest = null;
            boolean merged = false;
            if ( args.length >= 1) {
            	// Arguments are handled left to right, and each flag that takes a value consumes
            	// the next argument. A flag left at the end with no value is ignored. Example:
            	// "a.stdf -o out.stdf b.stdf" loads a as the destination, merges b into it and
            	// saves to out.stdf. "a.stdf b.stdf" saves the result over a.stdf.
            	for (int i = 0; i < args.length; i++) {
            		if (args[i].equals("-version")) {
            			System.err.println("Version " + version);
            		}
            		else if (args[i].equals("-o")) {
            			if (++i < args.length) {
            				destFile = new File(args[i]);
            			}
            		}
            		else if (args[i].equals("-setoption")) {
            			if (++i < args.length) {
            				String optionName = args[i];
            				System.err.println("set option " + optionName);
            				NewOptionsManager.getInstance().setTransientOption (optionName);
            			}
            		}
            		else if (args[i].equals("-unsetoption")) {
            			if (++i < args.length) {
            				String optionName = args[i];
            				System.err.println("unset option " + optionName);
            				NewOptionsManager.getInstance().unsetTransientOption(optionName);
            			}
            		}
            		else {
            			File f = new File(args[i]);
            			if (!f.exists()) {
            				System.err.format("Source file %s does not exist\n", f.getAbsolutePath());
            			}
            			else {
            				RecordBasedDataStore source = DataStoreFactory.getInstance().loadDataFile(f);
            				if ( source == null) {
            					System.err.println ("Source is null");
            				}
            				else if (dest == null)
            				{
            					// The first loaded store becomes the destination and is cast to an
            					// STDF store. Its own path is the output only if no -o came
            					// earlier, and a later -o still replaces it.
            					dest = (StdfDataStore) source;
            					if (destFile == null) {
            						destFile = f;
            					}
            				}
            				else
            				{

            					// Each further file is folded into the destination in argument
            					// order; merged records that at least one merge happened.
            					dest.mergeDataStore(source, true);
            					merged = true;
            				}
            			}
            		}
            	}
            }

            // With no loadable input there is nothing to save, so the run exits with status 1.
            if (destFile == null || dest == null) {
            	System.exit (1);
            }

            if (dest != null) {
            	// With only one loaded file nothing was merged, so summaries are recreated here
            	// and a single-file run still rewrites them.
            	if (!merged) {
            		dest.recreateSummaries(true);
            	}
            }
                       
            // The target is removed before saving; it may be one of the inputs, whose data is
            // already held in memory.
            if (destFile.exists()) {
            	destFile.delete();
            }
            System.err.println("About to save to " + destFile.getAbsolutePath());
            saveFile (dest, new DataFile(destFile));
            NewOptionsManager.getInstance().restoreTransientOptions();

            ApplicationSettings.setOptionSafely("Merge Wafers When Merging Files",  originalMerge);
        }
        catch (Exception io)
        {
            io.printStackTrace();
            System.exit(2);
        }
        System.exit (0);
    }
}

/*
 * Prints the records of one STDF file as text, to a named output file or to standard output. main
 * parses flags, builds a StdfPrinter, registers it with a StdfReader as a record user and reads
 * the file. The reader hands records over either already parsed or as raw type, subtype and bytes
 * that are parsed here. Both paths number records in arrival order and pass them to
 * AttributeDumper. In names-only mode only record names are printed, but header, summary and wafer
 * records can be printed in full on request, and the finished flag becomes true once an MRR record
 * is seen.
 */
package spry.stdf.converter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.model.DataStoreFactory;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.WCR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.ui.util.AttributeDumper;

/**
 * This class prints records
 */
public class StdfPrinter implements RecordUser {
    /**
     * When true, AttributeDumper is asked to print only each record's name rather than its fields.
     */
    private boolean recordNamesOnly = false;
    /**
     * Has an effect only together with recordNamesOnly: it lets MIR, SDR, MRR, WIR, WCR and WRR
     * records print in full.
     */
    private boolean printHeader = false;
    /**
     * Either the opened output file or System.out, chosen once in the constructor.
     */
    private PrintStream out;
    /**
     * Running count that gives each record a 1-based number.
     */
    private int recordsSeen = 0;
    private boolean finished = false;
    
    

    public boolean isPrintHeader() {
		return printHeader;
	}

	public void setPrintHeader(boolean printHeader) {
		this.printHeader = printHeader;
	}

	public boolean isRecordNamesOnly() {
		return recordNamesOnly;
	}

	public void setRecordNamesOnly(boolean recordNamesOnly) {
		this.recordNamesOnly = recordNamesOnly;
	}

	/**
     * The only ctor of StdfPrinter class. Creates and initializes class members.
     */
    public StdfPrinter(String fileName) {
    	try {
    		if (fileName != null) {
    			File file = new File(fileName);
    			if (file.exists()) {
    				file.delete();
    			}
    			out = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
    		}
    		else {
    			out = System.out;
    		}
        } catch (IOException i) {
            i.printStackTrace();
        }

    }

    @Override
    public void finish() {
        out.close();      
    }

    @Override
    public void processRecord(DataRecord record, long offset) {
    	dumpAttributes(record);
    }
    
    public boolean isFinished() {
		return finished;
	}

    /**
     * Reads a single STDF record and prints its attributes.
     * @return always null.
     */
    public DataRecord processRecord (int length, short type, short subType, ByteBuffer buffer, long offset) {
    	Class<?> objectClass = StdfRecordTypes.getTypeClass(type, subType);

        try {
        	DataRecord record = (DataRecord)objectClass.newInstance();
        	record.readRecord(buffer);
        	dumpAttributes(record);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void dumpAttributes(DataRecord record) {

        try  {
        	// Numbering comes before printing, so the first record is 1 and a record that fails to
        	// print still uses up its number.
        	record.setRecordNumber(++recordsSeen);
        	if (record.getRecordType().equals("MRR")) {
        		finished = true;
        	}
        	// A per-record copy lets the header exception apply without changing the printer's
        	// setting. Example: with -r and -p, an MIR prints in full while other records print
        	// their names only; with -r alone every record prints its name only.
        	boolean thisRecordNamesOnly = recordNamesOnly;
        	if (thisRecordNamesOnly && printHeader) {
        		if (record instanceof MIR || record instanceof SDR || record instanceof MRR || record instanceof WIR || record instanceof WCR || record instanceof WRR) {
        			thisRecordNamesOnly = false;
        		}
        	}
            AttributeDumper.dumpAttributes(record, out, thisRecordNamesOnly, ": ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The main method of StdfPrinter class. It reads an stdf file and prints its records one by one. 
     * The command-line argument is the input stdf file name.
     */
    public static void main(String[] args) {
        if (args == null || args.length == 0) {
            System.err.println("Enter stdf file name as a command line argument");
            System.exit(1);
        }
        int argsIndex = 0;
        String fileName = null;
        String outputFileName = null;
        StdfReader.setApiKey(new BigInteger("000000000000000"));
        boolean namesOnly = false;
        boolean printHeader = false;
        // Flags are read in order, and any other argument is taken as the input file, so with
        // several the last one wins. A trailing -output with no name stops parsing and keeps
        // standard output.
        for (; argsIndex < args.length; argsIndex++) {
        	if (args[argsIndex].equals("-recordnames") || args[argsIndex].equals("-r")) {
        		namesOnly = true;
        	}
        	else if (args[argsIndex].equals("-printheader") || args[argsIndex].equals("-p")) {
        		printHeader = true;
		    }
        	else if (args[argsIndex].equals("-output")) {
            	if (++argsIndex >= args.length) {
            		break;
            	}
            	outputFileName = args[argsIndex];
        	}
        	else {
        		fileName = args[argsIndex];
        	}
    	 
        }
        // Flags without an input file exit with status 1, the same as no arguments.
        if (fileName == null) {
            System.err.println("Enter stdf file name as a command line argument");
            System.exit(1);
        }
        File stdfFile = new File(fileName);
        // A missing input file exits with status 2 before any output file is created.
        if (!stdfFile.exists()) {
            System.err.println(fileName + " does not exist");
            System.exit(2);
        }
        StdfPrinter printer = new StdfPrinter(outputFileName);
        printer.setRecordNamesOnly(namesOnly);
        printer.setPrintHeader(printHeader);
        // The printer has to be registered before readFile so that it receives every record.
        StdfReader reader = new StdfReader();
        reader.addRecordUser(printer);
        try {
            // A read failure is printed and main then returns normally.
            reader.readFile(new BufferedInputStream(DataStoreFactory.openStream(stdfFile)), new DataFile(stdfFile));
        } catch (Exception i) {
            i.printStackTrace();
        }
    }
}

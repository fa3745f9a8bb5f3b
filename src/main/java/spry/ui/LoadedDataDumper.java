/*
 * Command-line entry point: main reads a --tablefile switch, stores it on a new instance and exits
 * the JVM with the status runLoad returns, so a completed run exits with 0.
 */
package spry.ui;

import java.util.List;
import java.util.Vector;

import spry.model.DataStoreFactory;

@Deprecated
public class LoadedDataDumper {
	// table keys to summarize data for
	static private Vector<Long> keys = new Vector<Long>();
	
	static {
		// Runs once when the class is loaded, so DataStoreFactory.getInstance() is called before
		// main or any instance code.
		DataStoreFactory.getInstance();
		keys.add(553600027L);
	}
	
	// table mapping model names to db tables
	String tableFileName;
	
	List<String> inputFileNames;
	
	public void setInputFileNames(List<String> inputFileNames) {
	}

	public String getTableFileName() {
		return tableFileName;
	}
	
	public void setTableFileName(String value) {
		tableFileName = value;
	}
	
	public int runLoad() {

		return 0;
		
	}
	
	private static void printUsage() {
		System.out.println("Usage: java spry.ui.LoadedDataDumper [switches] ");
		System.out.println(" the switches currently available are ");
		System.out.println("--tablefile < file name> (table mapping model names to db tables) ");
	}

	public static void main(String[] args) {
		

		// Exit status 1 means no arguments or a help request; status 3 means no table file was
		// given.
		if (args.length == 0 || args[0].equals("--help")) {
			printUsage();
			System.exit(1);
		}
		String tableFile = null;
		int argsIndex = 0;

		while (argsIndex < args.length) {
			if (args[argsIndex].equals("--tablefile")) {
				// A trailing --tablefile with no value after it is ignored, which ends in exit
				// status 3; any other argument is skipped.
				if (argsIndex + 1 < args.length) {
					tableFile = args[++argsIndex];
				}
			} 
			
			argsIndex++;
		} 
		if (tableFile == null) {
			System.err.println("Error: No table file provided");
			System.exit(3);
		}
		
		LoadedDataDumper dumper = new LoadedDataDumper();
		dumper.setTableFileName(tableFile);
		

		int dumpReturn = dumper.runLoad();
		System.exit(dumpReturn);
	}


	
	
}

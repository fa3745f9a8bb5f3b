/*
 * Command-line tool: one argument stores an empty serial for that application name, while three
 * arguments print a trial serial lasting the given number of days when the third argument matches
 * the expected value.
 */
package spry.model.util.license;

import java.math.BigInteger;

public class TempLicenseResetter {
	public static void main(String[] args) {
		String appName = null;
		try {
			if (args.length == 0) {
				System.out.println("Usage: java spry.model.util.license.TempLicenseResetter <appName>");
			} else if (args.length == 1) {
				// just reset to an empty serial number
				appName = args[0];
				LicenseChecker.saveNewSerialNumber(appName, "");
			} else if (args.length == 3) {
				// Non-numeric first or second arguments throw, and the exception is printed
				// instead of exiting; a mismatched third argument exits with status 2.
				int duration = Integer.parseInt(args[0]);

				// only checks that the second argument is a number
				new BigInteger(args[1]);
				String unlockerKey = args[2];
				if (unlockerKey.equals("DDDDDDZ1DDDDE@")) {
					BigInteger newValue = LicenseChecker.makeTrialSerialNumber(duration);
					System.out.println(newValue.toString());
					System.out.println("Exiting with 0");
					System.exit(0);
				}
				System.exit(2);

			}
		} catch (Exception i) {
			i.printStackTrace();
		}
	}
}

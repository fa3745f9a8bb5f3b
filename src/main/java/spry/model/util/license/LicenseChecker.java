/*
 * Decides whether a numeric serial is accepted, and stores, loads or creates that serial for each
 * application name. A serial passes if it is nonzero and not blacklisted, and either divisible by
 * one of the given keys or divisible by one of two temporary keys with a quotient, read as epoch
 * milliseconds, still in the future. Serials are kept in user Preferences under the application
 * name, with a file in a qc folder under the user's home used when Preferences throws
 * SecurityException. findSerialNumber chains these: the stored value, then the license file, then
 * a fresh trial serial.
 */
package spry.model.util.license;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import spry.reader.stdf.StdfReader;

/**
 * Checks validity of serial number. If the serial number / key is an integer then
 * the serial number is valid.
 */
public final class LicenseChecker {
	private static DateFormat	df						= new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
	private static BigInteger	tempKey					= BigInteger.valueOf(86030089L);
	private static BigInteger	newTempKey				= BigInteger.valueOf(555714427L);
	private static final long	licenseDays				= 14;

	private static final Date	aDay					= new Date(1326188544L);

	private static Logger		logger					= Logger.getLogger("spry.model.util");
	private static boolean		allowTemp				= false;

	/**
	 * Delegates without verbose output; only on success with a non-null apiKey is that key handed
	 * to StdfReader.
	 */
	public static boolean VerifyValidSerialNumber(BigInteger serialNumber, Set<Long> keyList, Set<BigInteger> blackList, Long apiKey) {
		boolean result = VerifyValidSerialNumber(serialNumber, keyList, blackList, false);

		if (result && apiKey != null) StdfReader.setApiKey(apiKey);
		return result;
	}

	/**
	 * keyList and serialNumber must be non-null; an empty keyList prints a message and rejects
	 * every serial.
	 */
	private static boolean VerifyValidSerialNumber(BigInteger serialNumber, Set<Long> keyList, Set<BigInteger> blackList, boolean verbose) {
		boolean isValid = false;

		if (keyList.size() == 0) // No valid keys are defined
			System.out.println("No valid keys are defined\n");
		else if (!serialNumber.equals(BigInteger.ZERO)) // Can't use zero
		{
			// Make sure the key isn't blacklisted
			if (blackList != null) {
				if (blackList.contains(serialNumber)) return false;
			}

			// Stops at the first key that divides the serial exactly; with key 7, serial 21 passes
			// and 22 does not.
			Iterator<Long> iter = keyList.iterator();
			while (iter.hasNext() && !isValid) {
				Long nextKey = iter.next();
				if (serialNumber.mod(BigInteger.valueOf(nextKey)).equals(BigInteger.ZERO)) {
					isValid = true;
				}
			}
			// Only serials no listed key accepts reach the time-limited check, which passes while
			// the encoded expiration is later than the current time.
			if (!isValid) {
				Date expiration = getExpiration(serialNumber);

				if (expiration != null) {
					if (expiration.getTime() > System.currentTimeMillis()) isValid = true;
				}
			}
		}
		return isValid;
	}

	/**
	 * Returns null when nothing nonblank is stored; a stored string that does not begin with a
	 * digit makes getSerialFromStr throw NumberFormatException.
	 */
	public static BigInteger getNewSerialNumber(String appName) {
		BigInteger serialNumber = null;

		// first try the Prefs
		String licenseStr = null;
		try {
			Preferences prefs = Preferences.userNodeForPackage(LicenseChecker.class);
			if (prefs != null) {
				licenseStr = prefs.get(appName, null);
			}
		} catch (SecurityException se) {

			// The license file is consulted here only when Preferences access is refused.
			logger.info("Security exception reading prefs, use license file instead");

			File file = getLicenseFile(appName, false);
			if (file.exists()) {
				try {
					licenseStr = Files.toString(file, Charset.defaultCharset());
				} catch (IOException i) {
					i.printStackTrace();
				}
			}

		}
		if (licenseStr != null && licenseStr.length() > 0) {
			serialNumber = getSerialFromStr(licenseStr.getBytes());
			printExpiration(serialNumber);
		}
		return serialNumber;
	}

	/**
	 * Encodes now plus duration days, in milliseconds, multiplied by tempKey; for 14 days that
	 * adds 14 * 86,400,000 = 1,209,600,000 ms. getExpireDateForKey reverses this by division.
	 */
	static BigInteger makeTrialSerialNumber(long duration) {
		long expiration = System.currentTimeMillis();
		expiration += duration * 24L * 3600L * 1000L;
		BigInteger newSerial = BigInteger.valueOf(expiration);
		newSerial = newSerial.multiply(tempKey);
		return newSerial;
	}

	static BigInteger makeAndSaveTrialSerialNumber(String appName) {
		BigInteger newSerial = makeTrialSerialNumber(licenseDays);
		saveNewSerialNumber(appName, newSerial);
		return newSerial;
	}

	public static BigInteger findSerialNumber(String appName) {
		return findSerialNumber(appName, true);
	}

	public static void saveNewSerialNumber(String appName, BigInteger value) {
		String serialStr = (value == null) ? "" : value.toString();
		saveNewSerialNumber(appName, serialStr);
	}

	/**
	 * An empty string, as saved for a null serial, reads back as no serial in getNewSerialNumber.
	 */
	public static void saveNewSerialNumber(String appName, String serialStr) {
		try {
			Preferences prefs = Preferences.userNodeForPackage(LicenseChecker.class);
			if (prefs != null) {
				prefs.put(appName, serialStr);
			}
		} catch (SecurityException se) {

			logger.info("Security exception using prefs, use license file instead");

			File file = getLicenseFile(appName, false);
			try {
				Files.write(serialStr, file, Charset.defaultCharset());
			} catch (IOException io) {
				io.printStackTrace();
			}

		}

	}

	/**
	 * Uses a separate Preferences key, the application name plus "_file"; the fallback writes the
	 * name into the license file for that application.
	 */
	public static void saveLicenseFileName(String appName, String fileName) {
		try {
			Preferences prefs = Preferences.userNodeForPackage(LicenseChecker.class);
			if (prefs != null) {
				prefs.put(appName + "_file", fileName);
			}
		} catch (SecurityException se) {

			logger.info("Security exception using prefs, use license file instead");

			File file = getLicenseFile(appName, false);
			try {
				Files.write(fileName, file, Charset.defaultCharset());
			} catch (IOException io) {
				io.printStackTrace();
			}

		}
	}

	/**
	 * Tries newTempKey before tempKey; null means the serial is a multiple of neither.
	 */
	public static Date getExpiration(BigInteger serialNumber) {
		Date expireDate = getExpireDateForKey(newTempKey, serialNumber);
		if (expireDate == null) expireDate = getExpireDateForKey(tempKey, serialNumber);
		return expireDate;
	}

	private static Date getExpireDateForKey(BigInteger key, BigInteger serialNumber) {
		// The quotient is the encoded time and the remainder must be zero; a decoded time before
		// aDay is raised to aDay, so an accepted serial never yields an earlier date.
		BigInteger[] results = serialNumber.divideAndRemainder(key);
		// first part is the time, second part is the modulus
		if (results[1].equals(BigInteger.ZERO)) {
			Date expireDate = new Date(results[0].longValue());
			if (expireDate.before(aDay)) expireDate = aDay;
			return expireDate;
		}
		return null;
	}

	public static void printExpiration(BigInteger serialNumber) {
		Date expiration = getExpiration(serialNumber);
		if (expiration != null)
			logger.fine("Temporary license will expire on " + df.format(expiration) + ".");
		else
			logger.fine("Not using a temporary license.");
	}

	/**
	 * Each stage is skipped once an earlier one returns a serial, so a stored value wins even if
	 * it later fails validation; a serial read from the file is also copied into storage.
	 */
	public static BigInteger findSerialNumber(String appName, boolean showErrors) {

		BigInteger serialNum = getNewSerialNumber(appName);
		if (serialNum != null) return serialNum;

		InputStream licenseStream = null;

		File licenseFile = getLicenseFile(appName, false);

		// Reads up to 512 bytes; since parsing stops at the first non-digit, trailing text and
		// unused zero bytes are ignored.
		if (licenseFile.exists() && (licenseFile.length() != 0)) {
			try {
				licenseStream = new FileInputStream(licenseFile);
				byte[] contents = new byte[512];
				try {
					licenseStream.read(contents);
					licenseStream.close();
				} catch (IOException e) {
				}
				try {
					serialNum = getSerialFromStr(contents);
					saveNewSerialNumber(appName, serialNum);
				} catch (NumberFormatException n) {
					System.out.println("format exception");
					serialNum = null;
				}

			} catch (IOException e) {
			}
		}

		// make sure there's always a valid temp serial number
		if (serialNum == null) {
			serialNum = makeAndSaveTrialSerialNumber(appName);
		}

		return serialNum;
	}

	/**
	 * Keeps only the leading run of ASCII digits; bytes "123\n" give 123. Input with no leading
	 * digit throws NumberFormatException.
	 */
	public static BigInteger getSerialFromStr(byte[] contents) {
		if (contents == null) return null;
		StringBuffer num = new StringBuffer();
		for (int index = 0; index < contents.length; index++) {
			if (Character.isDigit((char) contents[index]))
				num.append(Character.digit((char) contents[index], 10));
			else
				break;
		}
		return new BigInteger(num.toString());
	}

	/**
	 * Names starting with quickload, ignoring case, get a leading dot: QuickLoad gives
	 * .QuickLoad.license.install, Foo gives Foo.license.install.
	 */
	private static String getLicenseFileName(String appName) {
		StringBuffer licenseName = new StringBuffer(appName);
		if (appName.toLowerCase().startsWith("quickload")) {
			licenseName.insert(0, ".");
		}
		licenseName.append(".license.install");
		return licenseName.toString();
	}

	/**
	 * Returns a path without creating the file, or null when the qc directory cannot be made.
	 */
	public static File getLicenseFile(String appName, boolean oldAllowTemp) {

		String userHomePath = System.getProperty("user.home");
		String licenseName = getLicenseFileName(appName);

		File userQcDir = new File(userHomePath, "qc");

		// An existing qc directory is used as it is.
		if (userQcDir.exists() && userQcDir.isDirectory()) {
			// license file located in user dir "qc"
			File qcDirFile = new File(userQcDir, licenseName.toString());
			return qcDirFile;
		} else {
			// no "qc" dir, create sub-dir to contain license file
			if (allowTemp) return null;

			if (!userQcDir.exists()) {
				boolean made = userQcDir.mkdir();
				if (made) {
					return new File(userQcDir, licenseName);
				} else {
					// flag an error
					JOptionPane.showMessageDialog(null,
							"Please report the following error: could not create license dir " + userQcDir.getAbsolutePath());
					return null;
				}
			} else {
				// should be a file not a dir, so get rid of it and then make the dir
				boolean erased = userQcDir.delete();
				if (erased) {
					boolean made = userQcDir.mkdir();
					if (made) return new File(userQcDir, licenseName);
				}
				return null;
			}
		}
	}
}

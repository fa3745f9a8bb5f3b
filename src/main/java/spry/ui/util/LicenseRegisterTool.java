/*
 * Asks the user for a license, checks it with a supplied function and, if it is accepted, saves it
 * under the base name through LicenseChecker. The input may be the number itself or the path of a
 * text file of key=value lines. Such a file can also set the database location, user and password,
 * and any option that NewOptionsManager already knows. These settings are applied while the file
 * is read, before the license is validated. The class is also an ActionListener, so any action
 * event it is registered on starts registration.
 */
package spry.ui.util;

import com.google.common.collect.Maps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import spry.model.util.license.LicenseChecker;
import spry.output.DatabaseConnectionManager;
import spry.util.NewOptionsManager;

public class LicenseRegisterTool implements ActionListener {
    private String baseName;
    private String displayAppName;
    /**
     * Decides whether a given license number is accepted.
     */
    private Function<BigInteger, Boolean> validationCall;

    public LicenseRegisterTool(String baseName, String displayAppName, Function<BigInteger, Boolean> validationCall)
    {
        this.baseName = baseName;
        this.displayAppName = displayAppName;
        this.validationCall = validationCall;
    }

    public boolean performRegisterLicense() {
        boolean valid = false;
        // A cancelled dialog returns null, and registration ends with false without showing any
        // message.
        String licenseStr = JOptionPane.showInputDialog("Please enter your license number in the box below");
        BigInteger licenseNum = null;
        try {
            if (licenseStr == null) {
                return false;
            }
            licenseStr = licenseStr.trim();
            // Input that does not parse as an integer is treated as a file path below.
            licenseNum = new BigInteger(licenseStr);
        } catch(NumberFormatException n){
            // Returns null when the path does not exist, cannot be read or has no valid license
            // line. Settings from an existing file are still applied even when it has no valid
            // license.
            licenseNum = readKeyFromFileName(licenseStr);
            if (licenseNum == null) {
                JOptionPane.showMessageDialog(null, new StringBuilder("license string \"").append(licenseStr).append("\" was not a valid format").toString());
            }
        }
        if (licenseNum != null) {
            valid = validationCall.apply(licenseNum);
        }
        
        if (valid && licenseNum != null) {
            LicenseChecker.saveNewSerialNumber(baseName, licenseNum);
            // Stores the string as entered: the file path when a file was given, otherwise the
            // trimmed number.
            LicenseChecker.saveLicenseFileName(baseName, licenseStr);
            JOptionPane.showMessageDialog(null, "Thank you for registering your license.");
            return true;
        } else {
            // Every failure, including a bad format already reported above, waits two seconds and
            // then shows the invalid-key message, so a bad format produces two messages.
            try{Thread.sleep(2000L);}catch(InterruptedException i){}
            JOptionPane.showMessageDialog(null, new StringBuilder("The license key you have provided is invalid for this version of ").append(displayAppName).toString());
            return false;
        }
    }

    /**
     * Each line is trimmed and split on "=", and only lines with exactly two parts are used, so a
     * value that contains "=" is ignored. Key names match regardless of case.
     */
    private BigInteger readKeyFromFileName(String licenseStr) {
        Map<String, Object> readValues = Maps.newTreeMap();
        File f = new File(licenseStr);
        Logger logger = Logger.getLogger("spry.ui");
        if (f.exists()) {
            // read in key and properties
            List<String> lines = null;
            try{
                lines = Files.readAllLines(f.toPath());
            } catch(IOException io){
                logger.warning(new StringBuilder(io.toString()).append(" trying to read key properties file ").append(f.getAbsolutePath()).toString());
                return null;
            }
            StringBuilder newDb = new StringBuilder();
            lines.forEach((line) -> {
                // Example: "  License = 12345 " splits into "License " and " 12345", which are
                // trimmed to the key license and the number 12345.
                String[] parts = line.trim().split("=");
                if (parts.length == 2) {
                    parts[0] = parts[0].trim();
	                if (parts[0].toLowerCase().equals("license")) {
	                    try {
	                        BigInteger license = new BigInteger(parts[1].trim());
	                        // A later license line overwrites an earlier one.
	                        readValues.put("license", license);
	                    } catch(NumberFormatException nfe) {
	                        logger.warning(new StringBuilder("Invalid key value ").append(parts[1].trim()).append(" in license file").toString());
	                    }
	                    
	                } else if (parts[0].toLowerCase().equals("DatabaseLoc".toLowerCase())) {
	                    DatabaseConnectionManager.getInstance().setLocationValue(parts[1].trim());
	                    // The location is recorded here because a non-empty value decides whether
	                    // the connection is reset after all lines are read.
	                    newDb.append(parts[1].trim());
	                } else if (parts[0].toLowerCase().equals("DatabaseUser".toLowerCase())) {
	                    DatabaseConnectionManager.getInstance().setUser(parts[1].trim());
	                } else if (parts[0].toLowerCase().equals("DatabasePassword".toLowerCase())) {
	                    DatabaseConnectionManager.getInstance().setPassword(parts[1].trim());
	                } else {
		                // check if the option is the name of a generic option
		                String possibleOptionKey = parts[0].replaceAll("\"", "");
		                Object option = NewOptionsManager.getInstance().getOption(possibleOptionKey);
		                // if so, set it
		                if (option != null) {
			                NewOptionsManager.getInstance().setOption(possibleOptionKey, parts[1].trim());
		                }
	                }	
                }
            });
            if (newDb.length() > 0) {
                // The reset happens once, after the user and password from anywhere in the file
                // have also been set.
                DatabaseConnectionManager.getInstance().resetConnection();
            }
        }
        // The map only ever holds the "license" entry, so this returns null when no valid license
        // line was found.
        return (BigInteger)readValues.get("license");
    }
    
    
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The result is discarded; the dialogs shown to the user are the only outcome.
        performRegisterLicense();
    }
}

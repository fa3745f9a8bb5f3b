/*
 * Decides whether the converter may run by looking up the serial number stored for an application
 * name and checking it against a key set, the converter black list and an API key, all filled in
 * when the class loads.
 */
package spry.stdf.converter;

import java.math.BigInteger;
import java.util.Set;
import java.util.TreeSet;

import spry.model.util.license.LicenseChecker;

public final class ConverterSupport {

    public static final boolean isLicensed() {
        return ConverterSupport.isLicensed(CONVERTER_NAME, converterKeys);
    }

    public static final boolean isLicensed(String app, Set<Long> keys) {
        final BigInteger serialNumber = LicenseChecker.findSerialNumber(app, false);
        // check the supplied key validity
        if (!LicenseChecker.VerifyValidSerialNumber(serialNumber,keys,DataFileConverter.getBlackList(),apiKey))
            return false;

        return true;
    }

    private static final Set<Long> converterKeys = new TreeSet<Long>();
    static {
        // Static initializers run in textual order; the apiKey declaration below has no
        // initializer, so the value assigned in this block is kept.
        converterKeys.add(new Long(737800643));
        converterKeys.add(new Long(241842571684979L));

        converterKeys.add(new Long(184889743));
        // converter API Key
        apiKey = 558054981681612L;
    }

    public static final String CONVERTER_NAME = "StdfConverter";

    private static long apiKey;
}
